/*
 * Keeps a user-written Java class as model-object attributes, compiles it in-process into a fresh
 * class loader, and invokes its public instance method reflectively. `setCode(code, true)`
 * compiles the source and reads the parsed `execute` method. From it, it stores the name, package,
 * return type, argument JSON and error count, then stores the code itself. At run time, `execute`
 * calls `prepareRuntimeBin` and then `compile`, sets the thread context class loader, instantiates
 * the class and calls the best-matching method. Compile state is per instance and guarded by a
 * reentrant lock. The attribute metadata, parent relations and unique indexes are static, built
 * once under `lock_`.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.common.util.Pair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ValuePair;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.common.util.javac.LvJavac.LvCompileResult;
import com.telrito.dfc.mgr.SystemHook.FBomPlugin;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.data.SysMDBase.RelationShipNumBetweenSourceAndTarget;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.NamedMO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.ast.AbstractMethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.Argument;
import org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.eclipse.jdt.internal.compiler.ast.MethodDeclaration;
import org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.eclipse.jdt.internal.compiler.ast.TypeReference;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.VoidTypeBinding;

/**
 * The stored name doubles as the simple name of the compiled main class, and the package attribute
 * is filled from the compiled source rather than set freely.
 */
public class FBom extends NamedMO
{
  private static final long	serialVersionUID	= -6647274817981133853L;
  public static final String CACHE_KEY = "com.telrito.fbom.cache";
  public static final String	attr_Package	= "package";
  public static final String	attr_Label	= "label";
  public static final String	attr_Code	= "code";
  public static final String	attr_Desc	= "desc";
  public static final String	attr_CompileError	= "compileError";
  public static final String	attr_ReturnType	= "returnType";
  public static final String	attr_Arguments	= "arguments";
  public static final String	attr_Type	= "fbomType";

	public FBom() throws McValidationException
	{
	  this(MDUtil.getClassNameForSysteMO(FBom.class));;
	}
	public FBom(String ClassName) throws McValidationException
	{
		super(ClassName);
	}
	
    /**
     * Shared by every FBom instance; filled once inside `getAttributeNameTypes` and then returned
     * as the same object to all callers.
     */
    private static  HashMap<String ,AttributeType> nameTypesMap = null;


	@SuppressWarnings("unchecked")
	@Override
	public HashMap<String ,AttributeType> getAttributeNameTypes()
	{
    
    synchronized(lock_)
    {
  		if(nameTypesMap==null)
		{
    		// Starts from the base class's local attribute map and adds this type's attributes on
    		// top of it.
    		nameTypesMap = super.getLoaclAttributeNameTypes();
  			try
  			{
  			  AttributeType attrName = new AttributeType("name","","String",String.class,"1","150",false,1,AttributeType.s_ATYPE_READ_WRITE);
  				attrName.setLable(SrvRes.getString("Name"));
  				nameTypesMap.put("name",attrName);
  				
          AttributeType attrLabel = new AttributeType(FBom.attr_Label,"","String",String.class,"1","150",true,1,AttributeType.s_ATYPE_READ_WRITE);
          attrLabel.setLable(SrvRes.getString("Label"));
          nameTypesMap.put(FBom.attr_Label,attrLabel);
				  
				  
          nameTypesMap.put(FBom.attr_CompileError,
                           new AttributeType(FBom.attr_CompileError,"0","Integer",Integer.class,null,null,true,1,AttributeType.s_ATYPE_READ_WRITE));
			

          AttributeType attrPackage = new AttributeType(FBom.attr_Package,"","String",String.class,"0","2048",true,1,AttributeType.s_ATYPE_READ_WRITE);
          attrPackage.setLable(SrvRes.getString("Package"));
          nameTypesMap.put(FBom.attr_Package,attrPackage);
          
          AttributeType attrValue = new AttributeType(FBom.attr_Code,"","String",String.class,null,null,false,1,AttributeType.s_ATYPE_READ_WRITE);
          attrValue.setLable(SrvRes.getString("Code"));
          nameTypesMap.put(FBom.attr_Code,attrValue);
        		
          AttributeType attrDesc = new AttributeType(FBom.attr_Desc,"","String",String.class,"1","3999",true,1,AttributeType.s_ATYPE_READ_WRITE);
          attrDesc.setLable(SrvRes.getString("Description"));
          nameTypesMap.put(FBom.attr_Desc,attrDesc);

          AttributeType attrRetType = new AttributeType(FBom.attr_ReturnType,"","String",String.class,"1","150",true,1,AttributeType.s_ATYPE_READ_WRITE);
          attrRetType.setLable(SrvRes.getString("Return Type"));
          nameTypesMap.put(FBom.attr_ReturnType,attrRetType);

          AttributeType attrArguments = new AttributeType(FBom.attr_Arguments,"","String",String.class,"1","2048",true,1,AttributeType.s_ATYPE_READ_WRITE);
          attrArguments.setLable(SrvRes.getString("Arguments"));
          nameTypesMap.put(FBom.attr_Arguments,attrArguments);

  			} catch (McValidationException e)
  			{
  				e.printStackTrace();
  				// Any validation failure while building the attribute types prints the trace and
  				// ends the whole process with exit status 2.
  				System.exit(2);
  			}
		}
      return nameTypesMap;
    }
	}
	
	@Override
	public void setName(String aName) throws McValidationException
	{
	  // The name is checked as a Java class name before storing, because `compile` uses it as the
	  // compilation unit name and `getMainClassName` joins it with the package.
	  verifyName(aName);
	  super.setName(aName);
	}
	
	public String getLabel()
	{
    return getAttribute(attr_Label).toString();
	}
	public void setLabel(String label) throws McValidationException
	{
	  setAttribute(attr_Label,label);
	}
	
	public String getCodePackage()
	{
	  return getAttribute(attr_Package).toString();
	}
  protected void setCodePackage(String pkg) throws McValidationException
  {
    setAttribute(attr_Package,pkg);
  }
	
	public String getDesc()
	{
	  return getAttribute(FBom.attr_Desc).toString();
	}
	public void setDesc(String desc) throws McValidationException
	{
    setAttribute(FBom.attr_Desc,desc);
	}
	

  public String getNameText()
  {
    // Example: name "Calc" with label "" or "Calc" gives "Calc"; with label "Calculator" it gives
    // "Calc (Calculator)".
    if(ToolUtilities.isStringEmpty(getLabel()) || ToolUtilities.isStringEqual(getName(),getLabel()))
    {
      return getName();
    }else
    {
      return getName()+" ("+getLabel()+")";
    }
  }
  
	public String getCode()
	{
	  return MDUtil.getAttrString(this, FBom.attr_Code, null);
	}
	
	public String getReturnType()
	{
	  return MDUtil.getAttrString(this, FBom.attr_ReturnType, null);
	}
  protected void setReturnType(String retType) throws Exception
  {
     setAttribute(FBom.attr_ReturnType,retType);
  }
	
  protected String getArgumentsText()
  {
    return MDUtil.getAttrString(this, FBom.attr_Arguments, null);
  }
  protected void setArgumentsText(String args) throws Exception
  {
     setAttribute(FBom.attr_Arguments,args);
  }
  
  /**
   * keepOldDesc 为 true 时，如果原始参数有描述，同步到新的参数上。 否则以新参数为准。
  * @param args
   * @param keepOldDesc
  * @throws Exception
  */
  protected void setArguments(List<FBomArg> args,boolean keepOldDesc) throws Exception
  {
    // An empty list stores null as the argument text.
    if(ToolUtilities.isObjectEmpty(args))
    {
      setArgumentsText(null);
    }
    // The previous arguments are read before the attribute is overwritten, so their descriptions
    // can still be copied over.
    Map<String, FBomArg> orgArgs = getArgumentsMap();
    
    JSONArray jArr = new JSONArray();
    for(FBomArg arg :args)
    {
      if(keepOldDesc)
      {
        // Matching is by argument name. Example: an old "count" described as "rows to read" gives
        // that text to the new "count", and any non-empty old description replaces the new one. A
        // renamed argument keeps only its own description.
        FBomArg org = orgArgs.get(arg.getName());
        if(org!=null && !ToolBasic.isStringEmpty(org.getDesc()))
        {
          arg.setDesc(org.getDesc());
        }
      }
      // json-lib turns each FBomArg bean into an object with name, fullClass and desc keys, the
      // same keys `getArguments` reads back.
      jArr.add(arg);
    }
    setArgumentsText(jArr.toString());
  }
  
  public void setArgumentsDesc(Map<String, String> argDescMap) throws Exception
  {
    // Each current argument takes its description from the map by name, so names missing from the
    // map end up with a null description.
    List<FBomArg> orgArgs = getArguments();
    JSONArray jArr = new JSONArray();
    for(FBomArg orgArg : orgArgs)
    {
      String desc = argDescMap.get(orgArg.getName());
      orgArg.setDesc(desc);
    }
    // keepOldDesc is false here so the descriptions just set are not replaced by the stored ones.
    setArguments(orgArgs,false);
  }

  public List<FBomArg> getArguments()
  {
    List<FBomArg> lstRet = new ArrayList<FBom.FBomArg>();
    String argText = getArgumentsText();
    // No stored text yields an empty list, never null.
    if(ToolUtilities.isStringEmpty(argText)) return lstRet;
    
    JSONArray jArr = JSONArray.fromObject(argText);
    for(Object obj : jArr.toArray())
    {
      String name = ToolUtilities.getJsonAttr_String( (JSONObject)obj, "name");
      String clsName = ToolUtilities.getJsonAttr_String( (JSONObject)obj, "fullClass");
      String desc = ToolUtilities.getJsonAttr_String( (JSONObject)obj, "desc");
      lstRet.add(new FBomArg(name,clsName,desc));
    }
    return lstRet;
  }
  public Map<String, FBomArg> getArgumentsMap()
  {
    // A TreeMap keeps the arguments sorted by name; if two share a name, the later one in the list
    // wins.
    Map<String, FBomArg> mapRet = new TreeMap<String, FBom.FBomArg>();
    List<FBomArg> lst = getArguments();
    for(FBomArg arg : lst)
    {
      mapRet.put(arg.getName(), arg);
    }
    return mapRet;
  }
  
   public void setCode(String code) throws Exception
   {
     // Compiling is the default, so this overload also refreshes the name, package, return type,
     // arguments and error count.
     setCode(code, true);
   }
   
   /**
    * 编译并返回执行方法的类信息和编译结果。
    */
   public Pair<Class,LvCompileResult> compile() throws Exception
   {
     return compile(getCode());
   }
   
   
   
   
   public LvClassLoader getLvClassLoader()
   {
     // This is the agent manager's current shared loader, not the per-compile loader; `setCode`
     // uses it to check that the return type is serializable.
     return JPluginAgentMgr.getInstance().getValidClassLoader();
   }
   /**
    * Transient, so it is null after deserialization; `getLock` is synchronized so that concurrent
    * first callers share a single lock.
    */
   transient ReentrantLock _lockCompile;
   protected synchronized ReentrantLock getLock()
   {
     if(_lockCompile==null)_lockCompile = new ReentrantLock();
     return _lockCompile;
   }
   /**
    * Compile cache for this instance, only read and written while holding the lock from `getLock`.
    */
   transient Class _targetClass = null;
   transient LvCompileResult _cachedCompileResult = null;
   long _cachedPluginTag = -1;
   /**
    * 编译并返回执行方法的类信息和编译结果。
    * 启用缓存时，插件标识未变化则直接返回缓存的结果。
    * @throws Exception 
    */
   public Pair<Class,LvCompileResult> compile(String code) throws Exception
   {
     // The lock is reentrant, which lets `compile` call `clearCompileCache` while already holding
     // it.
     getLock().lock();
     try
     {
       // 是否启用编译结果缓存。
       long newTag = -1;
       // The cache is used only when the keep flag is set. Example: a class compiled while the
       // plugin tag was 7 is returned as-is while the tag stays 7, and a new tag forces a
       // recompile.
       if(isKeepCacheResult())
       {
         newTag = JPluginAgentMgr.getInstance().lockGetCurrentTagID();
         if(_targetClass!=null && _cachedPluginTag == newTag) 
           return new Pair<Class,LvCompileResult>(_targetClass,_cachedCompileResult);
       }
       
       // 清除之前的编译结果。
       clearCompileCache();
       
       
       LvJavac c = new LvJavac();
       // Every compile gets its own new loader, so a class compiled again under the same name does
       // not collide with the earlier definition.
       LvClassLoader loader = JPluginAgentMgr.getInstance().newValidClassLoader();
       c.setLvClassLoader(loader);
       
       
       // "temp" names the unit while the FBom has no name yet, for example on the first compile of
       // a new object.
       CompilationUnit unit = new CompilationUnit(code.toCharArray(),
           ToolUtilities.isStringEmpty(getName()) ? "temp" : getName(),
               "UTF-8");
       LvCompileResult result = c.compile(new ICompilationUnit[] { unit });
       String mainClass = result.getLvJavac().getMainClassName();
       String pkgName = result.getLvJavac().getPackageName();
       // Package and main class come from what the compiler parsed, not from the stored
       // attributes, and are combined into the name passed to `loadClass`.
       String fullClassName = LvJavac.getFullClassName(pkgName, mainClass);
       
       
       // 解除各对象间的引用。
       result.clearImportRealtion();
       
       CompilationResult mainRs = result.getOneResult();
       // No result for the main unit is reported as an error naming this FBom.
       if (mainRs == null)
         throw new Exception(SrvRes.getString("Can not find compile result of FBOM") + " : " + getName());
       
       // 添加编译结果中的class。
       for (ClassFile clsFile : mainRs.getClassFiles())
       {
         loader.addClassByte(LvJavac.compoundChar2String(clsFile.getCompoundName(), "."),
             LvJavac.saveClassFile(clsFile, getRDN()));
       }
       
       // `_targetClass` is set even when caching is off, but only the caching branch below keeps
       // the result and tag.
       _targetClass = loader.loadClass(fullClassName);
       if (_targetClass == null)
         throw new Exception(SrvRes.getString("Can not find main class in FBOM") + " : " + getName());
       
       if(isKeepCacheResult())
       {
         _cachedCompileResult = result;
         _cachedPluginTag = newTag;
       }
       
       return new Pair<Class,LvCompileResult>(_targetClass,result);
     }finally
     {
       getLock().unlock();
     }
   }
   
   
  public boolean isKeepCacheResult()
  {
    // Stored as a user property that defaults to false, so compile results are not reused unless
    // this is turned on.
    return ToolUtilities.getBoolean(getUserProperty(FLAG_KEEP_CACHE), false);
  }
  public void setKeepCacheResult(boolean keepCacheResult)
  {
    setUserProperty(FLAG_KEEP_CACHE, keepCacheResult);
  }
   public static final String FLAG_KEEP_CACHE = "FLAG_KEEP_CACHE";
   
   
   
   
   
   /**
    * 释放代码编译产生的缓存。
    */
   public void clearCompileCache()
   {
     getLock().lock();
     try
     {
       // Null when no result is cached, in which case only the fields are reset.
       LvClassLoader loader = getCompileLoader(_cachedCompileResult);
       if(loader!=null) loader.destroy();
       _targetClass = null;
       _cachedCompileResult = null;
       _cachedPluginTag = -1;
     }finally
    {
      getLock().unlock();
    } 
   }
   
   
   /***
    * 设置代码并根据compile参数决定是否需要编译，同步代码中的方法定义到attributes。
    * 编译时会统计编译错误个数并保存到对象属性。
    * @param code
    * @param compile
    * @throws Exception
    */
   public void setCode(String code, boolean compile) throws Exception
   {
     // Dropping the cache first also covers `compile == false`, so a class built from the old code
     // is not kept alongside the new code.
     clearCompileCache();
       if(compile)
       {
         Pair<Class,LvCompileResult> cmpResult = compile(code);
         Class mainClazz = cmpResult.getKey();
         LvCompileResult compilRs= cmpResult.getValue();
         
         
         // 保存类信息和参数信息。
         {
           String mainClass = mainClazz.getSimpleName();
           // The FBom is renamed to the class actually declared in the source, and `setName`
           // validates that name.
           setName(mainClass);
           setCodePackage(compilRs.getLvJavac().getPackageName());
           CompilationUnitDeclaration mainUnit = compilRs.getLvJavac().getOneCompilationUnit();
           // Only the first type declared in the main compilation unit is searched for the entry
           // method.
           TypeDeclaration typeDec = mainUnit.types[0];
           
           
           AbstractMethodDeclaration[] mths = typeDec.methods;
           MethodDeclaration exeMethod = null;
           for (AbstractMethodDeclaration mth : mths)
           {
             // Constructors are not MethodDeclaration instances, so they are skipped. A second
             // method named `execute`, such as an overload, is rejected.
             if (mth instanceof MethodDeclaration)
             {
               MethodDeclaration method = (MethodDeclaration) mth;
               String name = new String(method.selector);
               if (ToolUtilities.isStringEqual(name, MainMethodName))
               {
                 if (exeMethod != null)
                   throw new Exception(SrvRes.getString("Found more than one method named") + " : "
                       + MainMethodName);
                 exeMethod = method;
               }
             }
           }
           if (exeMethod == null)
           {
             throw new Exception(SrvRes.getString("Please define main function entry") + " : "
                 + MainMethodName);
           }
           CodeDeclareInfo methodInfo = CodeDeclareInfo.convert(typeDec, exeMethod);
           // Must be public and non-static because `execute` creates an instance with
           // `newInstance` and invokes the method on it.
           if (!methodInfo.isPublic())
             throw new Exception(SrvRes.getString("Main function entry must be public") + " : "
                 + MainMethodName);
           if (methodInfo.isStatic())
             throw new Exception(SrvRes.getString("Main function entry shouldn't be static") + " : "
                 + MainMethodName);
           
           // 返回值。
           if(exeMethod.returnType ==null || exeMethod.returnType.resolvedType==null)
           {
             setReturnType(null);
           }else
           {
             TypeBinding retType = exeMethod.returnType.resolvedType;
             if (retType instanceof VoidTypeBinding)
             {
               // void类型的返回值。与无返回值同样对待。
               setReturnType(null);
             } else
             {
               // 如果返回值是数组，提取到类型。
               if (!retType.isBaseType())
               {
                 // Arrays are checked through their element type. Example: `String[][]` checks
                 // String, while `int[]` leaves a base type and needs no check.
                 if (retType.isArrayType())
                 {
                  retType = retType.leafComponentType();
                 }
                 
                 // 非基本类型，判断必须可序列化。
                 if (!retType.isBaseType())
                 {
                  // The binary name (erasure, '$' for member types) is what loadClass finds.
                  String className = new String(retType.erasure().constantPoolName()).replace('/', '.');
                  Class clazz = getLvClassLoader().loadClass(className);
                  // A non-serializable object return type makes the whole `setCode` fail before
                  // any arguments or code are stored.
                  if (!Serializable.class.isAssignableFrom(clazz))
                    throw new Exception(SrvRes.getString("Return type must be serializable") + " : "
                        + className);
                 }
               }
               // The stored text keeps the declared form, so a `String[]` return stays an array
               // type rather than the element type checked above.
               CodeDeclareInfo returnType = CodeDeclareInfo.convert(exeMethod.returnType);
               
               // 按原定义保存，包含数组。
                setReturnType(returnType.getMyType());
              
             }
           }
           
           // 参数列表。
           List<FBomArg> args = new ArrayList<FBom.FBomArg>();
           if(exeMethod.arguments!=null)
           for(Argument arg : exeMethod.arguments)
           {
             String name = new String(arg.name);
             TypeReference type = arg.type;
             TypeBinding typeBind = arg.type.resolvedType;
             String argClass = typeBind == null ? null : new String(typeBind.qualifiedPackageName())
                 +"."+new String(typeBind.qualifiedSourceName());
            // Each argument is saved with the name and declared type text given by
            // CodeDeclareInfo.
            CodeDeclareInfo decInfo = CodeDeclareInfo.convert(arg);

            // 按原定义保存。
            args.add(new FBomArg(decInfo.getName(),
            decInfo.getMyType()));

           }
           // keepOldDesc is true so descriptions entered earlier survive a recompile when the
           // argument names are unchanged.
           setArguments(args,true);
           
         }
         
         
         // 计算错误个数
         int errCount = 0;
         {
           // Only problems flagged as errors are counted; warnings are ignored.
           CategorizedProblem[] probs = compilRs.getOneResult() == null ? null : compilRs
               .getOneResult().getProblems();
           if (probs != null)
           {
             for (CategorizedProblem prob : probs)
             {
               if (prob.isError())
               {
                 errCount++;
               }
             }
           }
         }
         
         setCompileErrorCount(errCount);
       }
       
       // The code is stored in both branches. When `compile` is false, the name, package, return
       // type, arguments and error count keep their previous values.
       setAttribute(FBom.attr_Code, code);
   }
  
  
  public boolean hasError()
  {
    return getCompileErrorCount()>0;
  }
  
  public int getCompileErrorCount()
  {
    return MDUtil.getAttrInteger(this, FBom.attr_CompileError, 0);
  }
  protected void setCompileErrorCount(int errCount) throws McValidationException
  {
    setAttribute(FBom.attr_CompileError, errCount);
  }
  
  public String getMainClassName()
  {
    // Joins the stored package and name, with an empty string as the fallback.
    return ToolUtilities.getString( LvJavac.getFullClassName( getCodePackage(), getName() ),"");
  }
  private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
  
  @Override
  public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException
  {
    synchronized(lock_)
    {
      if(parentClasses==null)
      {
        parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
        // The only allowed parent is FBomRoot, as a composition, with a count from 1 up to
        // Integer.MAX_VALUE.
        parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(FBomRoot.class), 1, Integer.MAX_VALUE,RelationShipType.getComposition() ));
      }
    }
    return parentClasses;
  }
  private static ArrayList<ArrayList<String>> unqueIndexs = null;

  public ArrayList<ArrayList<String>> getUniqueIndexList()
  {
    synchronized(lock_)
    {
      // Built once and shared: a single unique index made of the name attribute alone.
      if(unqueIndexs==null)
      {
        unqueIndexs = new ArrayList<ArrayList<String>>();
        {
          ArrayList<String> subList1 = new ArrayList<String>();
          subList1.add("name");
          unqueIndexs.add(subList1);
        }

      }
    }
    return unqueIndexs;
  }
  static List<String> _listDistinctAttr = null;
  public static final String MainMethodName = "execute";
  /**
   * Template for new FBoms; `initDefaultCode("Calc")` yields a public class Calc whose `execute`
   * returns null.
   */
  public static final String Default_Code = "package com.telrito.extend.user.fbom;\nimport java.io.Serializable;\n\npublic class $$CLASS_NAME$${\n\n    public Serializable execute() throws Exception\n    {\n\n        return null;\n    }\n}";
  public static synchronized List<String> getDistinctAttrList()
  {
    if(_listDistinctAttr==null)
    {
      _listDistinctAttr = new ArrayList<String>();
      _listDistinctAttr.add("name");
    }
    return _listDistinctAttr;
  }
  
  public List<String> getDistingualishQueryList()
  {
    return getDistinctAttrList();
  }
  
  public static String getNameFromDistingualishID(String distID)
  {
    ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
    // Returns the element at index 1 of the list MDUtil builds from the distinguishing ID.
    return lstS.get(1);
  }
  
  
  @Override
  public String toString()
  {
    try
    {
      // Falls back to the base class text if reading the name or label throws.
      return getName()+"="+getLabel();
    }
    catch(Throwable err)
    {
      return super.toString();
    }
  }
  
  
  /******************************  文档说明 **********************************/
  public String getDoc()
  {
    // Builds the name text, then the description indented by six spaces if present, a blank line,
    // and one line per argument as "    name  - desc (class)". It ends with the return type, or
    // "void" when none is stored.
    String sDoc = "";
    sDoc+=SrvRes.getString("Name") +" : "+getNameText()+"\n";
    String indent = "      ";
    if(!ToolBasic.isStringEmpty(getDesc()))
      sDoc+=SrvRes.getString("Description")+" : \n"+ indent+ getDesc()+"\n";
    
    sDoc+=("\n");
    
    List<FBomArg> args = getArguments();
    sDoc+=SrvRes.getString("Input Arguments") +" :  ";
    for(FBomArg arg : args)
    {
      sDoc+=("\n") + ("    ") + (arg.getName() + "  - ");
      if(!ToolBasic.isStringEmpty(arg.getDesc()))
        sDoc+=(arg.getDesc());
      
      sDoc+=(" (" + arg.getFullClass() + ")");
    }
    sDoc+=("\n"+SrvRes.getString("Return Type") +" : "+ (getReturnType()==null ? "void" : getReturnType()));
    
    return sDoc;
  }
  
  static public void verifyName(String sName) throws McValidationException
  {
    // Empty names are rejected here; the rest of the Java class name rules are left to
    // `assertValidClassName`.
    if(ToolUtilities.isStringEmpty(sName))
    {
      throw new McValidationException(SrvRes.getString("Name is empty"));
    }
    ToolUtilities.assertValidClassName(sName);
  }
  
  public JavaCode toJavaCode() throws McValidationException
  {
    return toJavaCode(this);
  }
  
  public static String initDefaultCode(String name)
  {
    return ToolUtilities.replaceAll(FBom.Default_Code,  "$$CLASS_NAME$$", name);
  }
  
  public static JavaCode toJavaCode(FBom bom) throws McValidationException
  {
    // The FBom name serves as both the code name and its main class; the parent is cleared, the
    // encoding is UTF-8 and the code stays editable.
    JavaCode code = new JavaCode(bom.getName());
    code.setRDN(bom.getRDN());
    code.setPDN(null);
    code.setMainClass(bom.getName());
    code.setPackage(bom.getCodePackage());
    code.setCode(bom.getCode().toCharArray());
    code.setEncoding("UTF-8");
    code.setReadOnly(false);
    return code;
  }
  
  
  /**
   * 调用FBOM的参数对象。
   * 
   */
  public static class FBomArg implements Serializable
  {
    private static final long	serialVersionUID	= 3436410937824116044L;
    /**
     * Public fields and bean getters share the names name, fullClass and desc, which are the JSON
     * keys `getArguments` parses.
     */
    public String name;
    public String fullClass;
    public String desc;

    public FBomArg(String name,String type)
    {
      this(name,type,null);
    }
    public FBomArg(String name,String type,String desc)
    {
      this.name = name;
      this.fullClass = type;
      this.desc = desc;
    }
    public String getName()
    {
      return name;
    }
    public void setName(String name)
    {
      this.name = name;
    }
    public String getFullClass()
    {
      return fullClass;
    }
    public void setFullClass(String fullClass)
    {
      this.fullClass = fullClass;
    }
    
    public String getDesc()
    {
      return desc;
    }
    public void setDesc(String desc)
    {
      this.desc = desc;
    }
    @Override
    public String toString()
    {
      // Shows the argument name with only the simple class name of its type.
      return getName()+" - "+LvJavac.getSimpleName(getFullClass());
    }
  }
  
  public Class prepareRuntimeBin(TRuntimeContext rc) throws Exception
  {
    return prepareRuntimeBin(this,rc);
  }
  /**
   * 编译代码并返回 FBOM定义的主类。
   * @param fbom
   * @return
   * @throws Exception
   */
  public static Class prepareRuntimeBin(FBom fbom,TRuntimeContext rc) throws Exception
  {
    try
    {
      // A ClassFormatError is retried exactly once; a second failure propagates to the caller.
      return _prepareRuntimeBin(fbom, rc);
    }catch(java.lang.ClassFormatError  clsErr)
    {
      // 出现类格式错误时重试一次。
      return _prepareRuntimeBin(fbom, rc);
    }
  }
  
  /**
   * 获取某个编译结果的类加载器。
   * @param rs
   * @return
   */
  public static LvClassLoader getCompileLoader(LvCompileResult rs)
  {
    // Null when there is no result or no compiler in it, which `clearCompileCache` treats as
    // nothing to destroy.
    if(rs==null || rs.getLvJavac()==null) return null;
    return rs.getLvJavac().getClassLoader();
  }
  public static Class _prepareRuntimeBin(FBom fbom,TRuntimeContext rc) throws Exception
  {
    // The thread's runtime map is used when one exists, otherwise a new one is created, and any
    // context parameters are copied into it.
    Map<String, Object> threadRc = LvClassLoader.getRC();
    if(threadRc==null) threadRc = new ConcurrentHashMap<String, Object>();
    if(rc!=null) threadRc.putAll( rc.getAllParams());
    
    Pair<Class,LvCompileResult> cmpPair = fbom.compile();
    if(cmpPair==null) throw new Exception( SrvRes.getString("Can not compile FBOM") + " : " + fbom.getName());
    LvClassLoader  loader = getCompileLoader(cmpPair.getValue());
    // The compile loader becomes the thread's context loader so classes it defines can be found
    // through it; it stays set after this returns.
    Thread.currentThread().setContextClassLoader(loader);
    return cmpPair.getKey();
  }
  
  
  /**
   * 执行某个fbom方法。
   * @param funcName 为 null 时缺省为 execute。
   * @param params
   * @return
   * @throws Exception
   */
  public Object execute(String funcName,Object... params) throws Exception
  {
    return execute(this,funcName,params);
  }
  
  /**
   * 执行某个fbom方法。
   * @param funcName 为 null 时缺省为 execute。
   * @param params
   * @return
   * @throws Exception
   */
  public static Object execute(FBom fbom,String funcName,Object... params) throws Exception
  {
    try
    {
      // 对普通参数做类型转换。
      FBomPlugin plugin = SysPluginMgr.newInstance(FBomPlugin.class);
      Object[] cvtParams = null;
      // Null or empty params leave cvtParams null.
      if(!ToolUtilities.isObjectEmpty(params))
      {
        cvtParams = new Object[params.length];
        for(int i=0 ; i< params.length ; i++)
        {
          cvtParams[i] = plugin.convertParamValue(params[i]);
        }
      }
      
      Class clzz = fbom.prepareRuntimeBin(null);
      // Needs an accessible no-argument constructor on the compiled class.
      Object obj = clzz.newInstance();
     
      if(funcName==null) funcName="execute";
      // Picks the method by name and converted arguments and returns both the Method and the
      // argument array to pass to it.
      ValuePair<Method,Object[]> mthPair = ToolUtilities.getBestMethod(false,obj,funcName, cvtParams);
      if(mthPair==null)
      {
        throw new Exception("Can not find matched method in FBOM : "+fbom.getName()+", Params="+ToolUtilities.logString(cvtParams, false));
      }
      return  mthPair.left.invoke(obj, mthPair.right );
    }catch(Throwable err)
    {
      // Every Throwable, including reflection failures, goes to `throwException`; the null return
      // is reached only if that call returns normally.
      ToolUtilities.throwException(err);
    }
    return null;
  }
}
